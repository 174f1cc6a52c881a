// Stand-in for Firebase's InstanceIdResult (firebase-iid): the served token comes from Google's servers through
// the Google Play services app, absent here. See FirebaseInstanceId.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
