package com.example.message;

public class MediaPlay2 {
	public int prefixNo;
	public String url;
}
