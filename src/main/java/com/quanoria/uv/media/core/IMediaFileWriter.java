/*
 * File writers declare nothing beyond the IMediaWriter contract.
 */
package com.quanoria.uv.media.core;

public interface IMediaFileWriter extends IMediaWriter {

}
