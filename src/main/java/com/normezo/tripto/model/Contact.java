/*
 * Holds a contact's email, phone, fax and web address. Each setter turns empty input into null, so
 * isEmpty can detect a contact with no details by null checks alone. The four-argument constructor
 * passes every value through these setters, so the same cleanup applies from the start.
 */
package com.normezo.tripto.model;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class Contact {
	private String email;
	private String phone;
	private String fax;
	private String webpage;
	
	public Contact(){
		email = null;
		phone = null;
		fax = null;
		webpage = null;
	}
	
	public Contact(String email, String phone, String fax, String webpage){
		this.setEmail(email);
		this.setFax(fax);
		this.setWebpage(webpage);
		this.setPhone(phone);
	}
	
	public boolean isEmpty(){
		return (email == null && phone == null && fax == null && webpage == null);
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		if (this.email != null && this.email.length() == 0){
			this.email = null;
		}
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
		// Letters are removed before the empty check. For example, "tel" becomes "" and then null,
		// and "Tel. 0123" becomes ". 0123".
		this.phone = phone != null ? phone.replaceAll("[a-zA-Z]", "") : null;
		if (this.phone != null && this.phone.length() == 0){
			this.phone = null;
		}
	}
	
	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
		if (this.fax != null && this.fax.length() == 0){
			this.fax = null;
		}
	}
	
	public String getWebpage() {
		return webpage;
	}

	public void setWebpage(String web) {
		try{
			if (web.length() > 0){
				if (web.startsWith("http")){
					new URL(web);
				} else {
					web = "http://" + web;
					new URL(web);
				}
				this.webpage = web;
			} else {
				this.webpage = null;
			}
		} catch (MalformedURLException e) {
			if (web !=null){
				Log.w(this.getClass().getSimpleName(), "Error parsing web url: " + web);
			} else {
				Log.w(this.getClass().getSimpleName(), "Error parsing web url: null");
			}
			this.webpage = null;
		} catch (Exception e){
			Log.w(this.getClass().getSimpleName(), "Error parsing web url! ");
			e.printStackTrace();
			this.webpage = null;
		}
	}
}
