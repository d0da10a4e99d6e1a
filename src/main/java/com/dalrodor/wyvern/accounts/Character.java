package com.dalrodor.wyvern.accounts;

/**
 * One character in a character list. daysToDeletion is null unless a deletion is pending.
 */
public class Character {

	public String name;
	public String image;
	public String race;
	public Integer level;
	public Integer daysToDeletion;

	public void setName(String name) {
	    this.name = name;
	}

	public void setImage(String image) {
	    this.image = image;
	}

	public void setRace(String race) {
	    this.race = race;
	}

	public void setLevel(Integer level) {
	    this.level = level;
	}

	public void setDeletion(int days) {
	    this.daysToDeletion = days;
	}

}
