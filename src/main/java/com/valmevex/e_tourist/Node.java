/*
 * Mutable plan entry holding position, location data and links to twin, owner and sublocation
 * nodes, with all fields starting at defaults.
 */
package com.valmevex.e_tourist;

import java.util.ArrayList;

import org.json.JSONObject;

class Node{
	int id;
	int order;
	int day;
	int parent;
	String img;
	JSONObject location;
	String name;
	String duration;
	boolean child;
	boolean displayed;
	boolean sameLocation;
	boolean fake;
	Node twin;
	Node backTwin;
	ArrayList<Node> list;
	int editSons;
	ArrayList<Node> sublocations;
	Node owner;
	Node(){
		
	}
}
