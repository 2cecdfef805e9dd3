// Stand-in for Facebook Audience Network's Ad (the library is not available here). No ad ever loads.
package com.facebook.ads;

public interface Ad {
}
