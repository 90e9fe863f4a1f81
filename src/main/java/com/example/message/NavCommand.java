package com.example.message;

public class NavCommand {
	public String content;
}
