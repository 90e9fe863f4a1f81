package com.example.message;

public class SipUserInfo {
	public String userName;
}
