// Stand-in for the host platform: the availability policy of a distributed cache (the in-process cache has none).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
