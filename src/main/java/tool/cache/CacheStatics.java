package tool.cache;

/**
 * 单张表的缓存命中统计(对象缓存与查询缓存), 由 SandCacheFlue 累加.
 */
public class CacheStatics {
	/** 对象缓存命中次数 */
	public long bizhit;
	/** 对象缓存未命中次数 */
	public long bizmiss;
	/** 查询缓存命中次数 */
	public long qryhit;
	/** 查询缓存未命中次数 */
	public long qrymiss;

	public String toString() {
		return bizhit + ":" + bizmiss + "," + qryhit + ":" + qrymiss;
	}
}
