/*
 * Pairs a language code with an integer id.
 */
package com.valmevex.e_tourist;

class Language{
	String code;
	int id;
	
	Language(String code, int id){
		this.code = code;
		this.id = id;
	}
}
