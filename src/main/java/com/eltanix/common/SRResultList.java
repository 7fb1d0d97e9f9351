/*
 * Ordered list of SRResult entries backed by a Vector, with accessors that project each entry's
 * result string or weight in list order.
 */
package com.eltanix.common;

import java.util.ArrayList;
import java.util.Vector;

public class SRResultList {

	private Vector results;

	public  SRResultList() {
		results = new Vector();
	}

	public  void addList(SRResult sr) {
		results.addElement(sr);
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public  SRResult getSRResult(int index) {
		return (SRResult) results.elementAt(index);
	}

	// get result strings
	public ArrayList getStrings(){
		ArrayList resultStrings = new ArrayList();
		SRResult tmp;
		
		// An empty list gives an empty ArrayList; getStringArray and getWeights likewise give
		// zero-length arrays.
		if(results!=null){
			for(int i=0; i<results.size(); i++){
				tmp = (SRResult)results.elementAt(i);
				resultStrings.add(tmp.getResult());
			}
		}
		
		return resultStrings;
	}
	
	/**
	 * Index i here matches index i of getWeights, since both walk the Vector in order.
	 */
	public String[] getStringArray() {
		SRResult tmp;
		String[] resultStrings = null;

		if (results != null) {
			resultStrings = new String[results.size()];

			for (int i = 0; i < results.size(); i++) {
				tmp = (SRResult) results.elementAt(i);
				resultStrings[i] = tmp.getResult();
			}
		}

		return resultStrings;
	}

	// get weights of the result
	public int[] getWeights() {
		SRResult tmp;
		int[] weights = null;

		if (results != null) {
			weights = new int[results.size()];

			for (int i = 0; i < results.size(); i++) {
				tmp = (SRResult) results.elementAt(i);
				weights[i] = tmp.getWeight();
			}
		}

		return weights;
	}

	// get result size
	public int getSize() {
		return results.size();
	}
	
	/**
	 * Drops the newest entry; on an empty list it does nothing instead of throwing.
	 */
	public void removeLastItem(){
		int size=getSize();
		if(size>0)
			results.removeElementAt(size-1);
	}

	public void emptyList() {
		results.removeAllElements();
	}
}
