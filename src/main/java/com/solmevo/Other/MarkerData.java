/*
 * Holds one map marker's position, name, description and icon, and fetches the icon bitmap from
 * its URL through a Volley ImageRequest handed to the application object. The fetch is
 * asynchronous: setIconFromUrl and the full constructor start it, and the bitmap arrives later
 * through setIcon(Bitmap). Until then getIcon returns null.
 */
package com.solmevo.Other;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.solmevo.AppsBuilderApplication;

public class MarkerData{
	private Activity activity;
	private AppsBuilderApplication app;
	private double lat, lng;
	private String descrizione, nome, iconUrl;
	private Bitmap icon;
	
	/**
	 * Starts at 0,0 with null text and no icon; KmlHandler fills it in as it reads the Placemark's
	 * elements.
	 */
	public MarkerData(Activity a){
		activity = a;
		lat = 0;
		lng = 0;
		nome = null;
		descrizione = null;
		iconUrl = null;
		icon = null;
		app = (AppsBuilderApplication) a.getApplicationContext();
	}
	
	/**
	 * Float coordinates are widened to double, and the icon fetch starts at once.
	 */
	public MarkerData(Activity a, float lat, float lng, String nome, String descrizione, String iconUrl){
		this.lat = lat;
        this.lng = lng;
        this.nome = nome;
        this.descrizione = descrizione;
        this.iconUrl = iconUrl;
        activity = a;
        app = (AppsBuilderApplication) a.getApplicationContext();
        
        setIcon();
	}
	
	public void setLatLng(double lat, double lng){
		this.lat = lat;
		this.lng = lng;
	}
	
	public void setNome(String nome){
		this.nome = nome;
	}
	
	public void setDescrizione(String descrizione){
		this.descrizione = descrizione;
	}
	
	public void setIconFromUrl(String iconUrl){
		this.iconUrl = iconUrl;
		setIcon();
	}
	
	public void setIcon(Bitmap icon){
		this.icon = icon;
	}
	
	//Network access is not permitted on main thread, 
	//devo quindi eseguire il caricamento dell'icona su un altro thread
	private void setIcon(){
		// A maximum width and height of 0 tell Volley not to scale the image. The decode config
		// and error listener are null, so a failed fetch leaves the icon unchanged.
		ImageRequest imageRequest = new ImageRequest(iconUrl,
				new Response.Listener<Bitmap>(){
					@Override
					public void onResponse(Bitmap response){
						setIcon(response);
					}
				},
				0,
				0,
				null,
				null);
		app.addImageRequest(activity, imageRequest);
	}
	
	//Getters
	
	public double getLat(){
		return lat;
	}
	
	public double getLng(){
		return lng;
	}
	
	public String getNome(){
		return nome;
	}
	
	public String getDescrizione(){
		return descrizione;
	}
	
	public String getIconUrl(){
		return iconUrl;
	}
	
	public Bitmap getIcon(){
		return icon;
	}
	
	@Override
	public String toString(){
		String data = "MarkerData: lat: " + lat + " lng: " + lng + " nome: " + nome +
				"\ndescrizione: " + descrizione + " iconUrl: " + iconUrl;
		return data;
	}
}
