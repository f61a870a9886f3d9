/*
 * Holds the file, form field name and content type that SocketHttpRequester.post writes as the
 * single file part of its multipart body. The fields never change after construction.
 */
package com.zalsatia.evaluation.utils;

import java.io.File;

/**
 * A file sent as one part of a multipart form: its field name and content type.
 */
public class FormFile {
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(File file, String parameterName, String contentType,
			int quality, int count) {
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
