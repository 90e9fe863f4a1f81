package com.example.net_entity_gson;

public class CFans {
	public String sipNo;
}
