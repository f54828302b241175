// Stand-in for Google Play services (no registry here serves it): names a service a client asks for.
package com.google.android.gms.common.api;

/**
 * Not generic and empty here, unlike Play services' Api<O>.
 */
public final class Api {
}
