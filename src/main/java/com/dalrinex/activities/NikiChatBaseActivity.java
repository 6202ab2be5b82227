package com.dalrinex.activities;

/**
 * The chat screen that a successful registration opens.
 */
public class NikiChatBaseActivity extends NikiBaseActivity {
}
