// Stand-in for the Heli interstitial ad library's InterItems (the library is not available here).
// No ad ever loads, so no item is ever made.
package com.example.heliinteradlib;

public class InterItems {
}
