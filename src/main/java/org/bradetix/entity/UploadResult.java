/*
 * Holds an upload's node uuid, message and status. Lombok @Data adds the accessors.
 */
package org.bradetix.entity;

import lombok.Data;

@Data
public class UploadResult
{
	private String nodeuuid;

	private String msg;

	private String status;

}
