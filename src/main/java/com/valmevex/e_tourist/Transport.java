/*
 * Plain id and name pair for transport and purpose choices.
 */
package com.valmevex.e_tourist;

class Transport {
	
	int id;
	String name;

	Transport(int id, String name){
		this.id=id;
		this.name=name;
	}

}
