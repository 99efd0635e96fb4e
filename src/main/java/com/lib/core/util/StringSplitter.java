/*
 * Splits a string on one delimiter character and keeps empty fields, so the result always has one
 * element more than the string has delimiters.
 */
package com.lib.core.util;

public class StringSplitter {
	public static String[] split(String s,char delim) {
		int count=1;

		for(int i=0;i<s.length();i++) {
			if(s.charAt(i)==delim) count++;
		}

		String[] elts=new String[count];
		int p=0,last=0;

		while(p<count) {
			// Example: "a,,b," gives count 4, and the fields are "a", "", "b", then "" once last
			// reaches the length; "" alone gives one empty field.
			if(last>=s.length()) {
				elts[p]="";
				p++;
			} else {
				int n=s.indexOf(delim,last);
				if(n==-1) n=s.length();
				
				elts[p]=s.substring(last,n);
				p++;
				last=n+1;
			}
		}
		
		return elts;
	}
}
