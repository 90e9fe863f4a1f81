package com.example.message;

public class MediaDownloadCancel {
	public int prefixNo;
}
