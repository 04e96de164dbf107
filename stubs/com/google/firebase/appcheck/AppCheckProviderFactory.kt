// Stand-in for Firebase App Check's provider factory type (com.google.firebase.appcheck.AppCheckProviderFactory).
package com.google.firebase.appcheck

interface AppCheckProviderFactory
