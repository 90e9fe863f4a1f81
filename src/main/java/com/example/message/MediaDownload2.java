package com.example.message;

public class MediaDownload2 {
	public int prefixNo;
	public String url;
}
