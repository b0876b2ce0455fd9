/*
 * Decides, for each image load, whether the disk cache should store the original source data, the
 * decoded and transformed resource, both, or neither. Five shared, stateless constant policies
 * each implement the same four abstract checks. Two checks look at where the loaded data came
 * from; the resource check also looks at whether an alternate cache key was used and at the encode
 * strategy. The other two checks report whether the policy ever stores each kind at all.
 */
package app.cache.policy;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.EncodeStrategy;

public abstract class CachePolicy {
    /**
     * ALL stores original data only when it came from the network (REMOTE). It stores the
     * transformed resource for any source except the resource disk cache or memory cache, so a
     * value read back from a cache is never written again.
     */
    public static final CachePolicy ALL = new CachePolicy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
            return dataSource == DataSource.REMOTE;
        }

        @Override
        public boolean isResourceCacheable(
                boolean isFromAlternateCacheKey,
                DataSource dataSource,
                EncodeStrategy encodeStrategy) {
            return dataSource != DataSource.RESOURCE_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
        }

        @Override
        public boolean cachesData() {
            return true;
        }

        @Override
        public boolean cachesResource() {
            return true;
        }
    };

    /**
     * NONE answers false to every check, so nothing is written to either cache.
     */
    public static final CachePolicy NONE = new CachePolicy() {
        @Override
        public boolean cachesData() {
            return false;
        }

        @Override
        public boolean cachesResource() {
            return false;
        }

        @Override
        public boolean isDataCacheable(DataSource dataSource) {
            return false;
        }

        @Override
        public boolean isResourceCacheable(
                boolean isFromAlternateCacheKey,
                DataSource dataSource,
                EncodeStrategy encodeStrategy) {
            return false;
        }
    };

    /**
     * DATA stores original data from any source except the data disk cache or memory, so a LOCAL
     * file load is stored. It never stores transformed resources.
     */
    public static final CachePolicy DATA = new CachePolicy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
            return dataSource != DataSource.DATA_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
        }

        @Override
        public boolean isResourceCacheable(
                boolean isFromAlternateCacheKey,
                DataSource dataSource,
                EncodeStrategy encodeStrategy) {
            return false;
        }

        @Override
        public boolean cachesData() {
            return true;
        }

        @Override
        public boolean cachesResource() {
            return false;
        }
    };

    /**
     * RESOURCE mirrors DATA: it stores the transformed resource unless the load was itself served
     * from the resource disk cache or memory. It never stores original data.
     */
    public static final CachePolicy RESOURCE = new CachePolicy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
            return false;
        }

        @Override
        public boolean isResourceCacheable(
                boolean isFromAlternateCacheKey,
                DataSource dataSource,
                EncodeStrategy encodeStrategy) {
            return dataSource != DataSource.RESOURCE_DISK_CACHE && dataSource != DataSource.MEMORY_CACHE;
        }

        @Override
        public boolean cachesData() {
            return false;
        }

        @Override
        public boolean cachesResource() {
            return true;
        }
    };

    /**
     * AUTOMATIC keeps network bytes as original data, and keeps transformed resources only for
     * local files or for data read from the data cache under an alternate key.
     */
    public static final CachePolicy AUTOMATIC = new CachePolicy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
            return dataSource == DataSource.REMOTE;
        }

        @Override
        public boolean isResourceCacheable(
                boolean isFromAlternateCacheKey,
                DataSource dataSource,
                EncodeStrategy encodeStrategy) {
            // Worked cases: a LOCAL load with the TRANSFORMED strategy gives true. DATA_DISK_CACHE
            // under the primary key gives false because isFromAlternateCacheKey is false. REMOTE
            // gives false because those bytes are already kept by isDataCacheable. Any encode
            // strategy other than TRANSFORMED gives false whatever the source.
            return ((isFromAlternateCacheKey && dataSource == DataSource.DATA_DISK_CACHE)
                                   || dataSource == DataSource.LOCAL) && encodeStrategy == EncodeStrategy.TRANSFORMED;
        }

        @Override
        public boolean cachesData() {
            return true;
        }

        @Override
        public boolean cachesResource() {
            return true;
        }
    };

    /**
     * Returns true if this request should cache the unmodified original data.
     */
    public abstract boolean isDataCacheable(DataSource dataSource);

    /**
     * Returns true if this request should cache the transformed resource.
     *
     * @param isFromAlternateCacheKey Whether this is an alternate key
     * @param dataSource              The source from which the data was loaded
     * @param encodeStrategy          The encode strategy that should be used to write the data to cache
     */
    public abstract boolean isResourceCacheable(
            boolean isFromAlternateCacheKey,
            DataSource dataSource,
            EncodeStrategy encodeStrategy);

    /**
     * Whether the policy stores original data at all, whatever the source; true for ALL, DATA and
     * AUTOMATIC.
     */
    public abstract boolean cachesData();

    /**
     * Whether the policy stores transformed resources at all; true for ALL, RESOURCE and
     * AUTOMATIC.
     */
    public abstract boolean cachesResource();
}
