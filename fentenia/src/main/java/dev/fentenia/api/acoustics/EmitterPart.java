package dev.fentenia.api.acoustics;

/**
 * One placed part of a group: its id and the cluster it covers.
 */
public record EmitterPart(long id, Acoustics.Cluster cluster) {
}
