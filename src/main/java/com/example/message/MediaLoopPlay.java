package com.example.message;

public class MediaLoopPlay {
	public boolean flag;
}
