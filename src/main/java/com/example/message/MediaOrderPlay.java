package com.example.message;

public class MediaOrderPlay {
	public boolean flag;
}
