package tool.cache;

/**
 * 一张表的缓存命中统计
 */
public class CacheStatics {
	public long bizhit;
	public long bizmiss;
	public long qryhit;
	public long qrymiss;
}
