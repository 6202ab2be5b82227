/*
 * Stand-in for Google Play services (not the real library): only the members this module calls,
 * doing their work through the platform. See README.md.
 */
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with.
 */
public class Api {
}
