// Stand-in for Cloud Firestore's read source. The in-memory stand-in has no separate cache, so every
// source reads the same documents.
package com.google.firebase.firestore

enum class Source { DEFAULT, SERVER, CACHE }
