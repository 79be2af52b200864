/*
 * Carries download settings; Lombok's @Data generates accessors, and segment fetching and
 * discovery both default to true.
 */
package org.bradetix.entity;

import lombok.Data;

@Data
public class DownLoadParamter
{
	// 服务器主机地址
	public String hostport;

	// 辨识我的文件
	private String nodeuuid; // nodeuuid

	private String filepath;// filepath

	private String filename;// filename

	private boolean with_segments = true;

	private boolean discovery = true;

	private Integer sliceCount;

	private Integer repliaCount;

}
