// Stand-in for Google Play services' Api (the Play services app is a host program that is not on
// this machine): the token of an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
