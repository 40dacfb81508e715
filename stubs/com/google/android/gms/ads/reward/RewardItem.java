/*
 * Stand-in for Google Mobile Ads' RewardItem (the ad service can't be had here): the game reads
 * none of its members.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
