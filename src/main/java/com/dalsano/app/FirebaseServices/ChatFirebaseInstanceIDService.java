/*
 * Empty subclass of the Firebase instance-ID service.
 */
package com.dalsano.app.FirebaseServices;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ChatFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
