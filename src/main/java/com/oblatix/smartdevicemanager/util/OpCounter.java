/*
 * Mutable int counter that can be raised by any amount, lowered one step at a time to no lower
 * than zero, and reports when it is at zero.
 */
package com.oblatix.smartdevicemanager.util;

public class OpCounter {
	private int count;
	
	public OpCounter() {
		this.count = 0;
	}
	
	public OpCounter(int start) {
		this.count = start;
	}

	public int count(){
		return count;
	}
	
	public void reset(){
		this.count = 0;
	}
	
	public void increment(){
		this.count++;
	}
	
	public void increment(int count){
		this.count += count;
	}
	
	/**
	 * Returns true whenever the count ends at zero, including when it already was: 1 gives 0 and
	 * true, 0 stays 0 and true.
	 */
	public boolean decrement(){
		if (this.count > 0){
			this.count--;
		} 
		
		return (this.count == 0);
	}

}
