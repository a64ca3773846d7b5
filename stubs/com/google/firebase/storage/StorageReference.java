// Stands in for Firebase Cloud Storage's StorageReference (only the type is used).
package com.google.firebase.storage;

public class StorageReference {
}
