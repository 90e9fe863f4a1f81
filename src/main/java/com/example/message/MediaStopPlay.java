package com.example.message;

public class MediaStopPlay {
	public int prefixNo;
}
