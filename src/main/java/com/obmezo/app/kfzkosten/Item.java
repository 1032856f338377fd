/*
 * Holds the precomputed display text for one vehicle row: the vehicle plus nine quantities (days,
 * distance, amount, consumption, price, costs, service, total costs, cost per km), each as a
 * total, yearly and monthly value. The 28-argument constructor fills every field once. Because
 * there are no setters, the getters then return the same strings unchanged. Values stay Strings,
 * so any number formatting must already be done by whoever builds the Item.
 */
package com.obmezo.app.kfzkosten;

public class Item {
	private String fahrzeug;			//0
	private String tageGes;				//1
	private String tageJahr;			//2
	private String tageMonat;			//3
	private String streckeGes;			//4
	private String streckeJahr;			//5
	private String streckeMonat;		//6
	private String mengeGes;			//7
	private String mengeJahr;			//8
	private String mengeMonat;			//9
	private String verbrauchGes;		//10
	private String verbrauchJahr;		//11
	private String verbrauchMonat;		//12
	private String preisGes;			//13
	private String preisJahr;			//14
	private String preisMonat;			//15
	private String kostenGes;			//16
	private String kostenJahr;			//17
	private String kostenMonat;			//18
	private String serviceGes;		    //19
	private String serviceJahr;			//20	
	private String serviceMonat;		//21
	private String gesKostGes;			//22	
	private String gesKostJahr;			//23
	private String gesKostMonat;		//24
	private String kostKMGes;			//25
	private String kostKMJahr;			//26
	private String kostKMMonat;			//27
	
	/**
	 * Leaves all 28 fields null, so every getter returns null until a different constructor is
	 * used.
	 */
	public Item(){
		
	}
	
	/**
	 * Argument order must follow the field order: vehicle first, then each quantity as total (G),
	 * year (J), month (M). All parameters are String, so swapped arguments still compile and only
	 * show up as wrong columns on screen.
	 */
	public Item(String fa, String taG, String taJ, String taM, String stG, String stJ, String stM
			, String meG, String meJ, String meM, String veG, String veJ, String veM, String prG
			, String prJ, String prM, String koG, String koJ, String koM, String seG, String seJ
			, String seM, String gkG, String gkJ, String gkM, String kkG, String kkJ, String kkM){
		
		fahrzeug = fa;
		tageGes = taG; tageJahr = taJ; tageMonat = taM;
		streckeGes = stG; streckeJahr = stJ; streckeMonat = stM;
		mengeGes = meG;	mengeJahr = meJ; mengeMonat = meM;
		verbrauchGes = veG; verbrauchJahr = veJ; verbrauchMonat = veM;
		preisGes = prG; preisJahr = prJ; preisMonat = prM;
		kostenGes = koG; kostenJahr = koJ; kostenMonat = koM;
		serviceGes = seG; serviceJahr = seJ; serviceMonat = seM;
		gesKostGes = gkG; gesKostJahr = gkJ; gesKostMonat = gkM;
		kostKMGes = kkG; kostKMJahr = kkJ; kostKMMonat = kkM;
		
	}

	/**
	 * Getters hand back the stored strings as given, with no formatting or null replacement.
	 */
	public String getFahrzeug() {return fahrzeug;}
	public String getTageGes() {return tageGes;}
	public String getTageJahr() {return tageJahr;}
	public String getTageMonat() {return tageMonat;}
	public String getStreckeGes() {	return streckeGes;}
	public String getStreckeJahr() {return streckeJahr;}
	public String getStreckeMonat() {return streckeMonat;}
	public String getMengeGes() {return mengeGes;}
	public String getMengeJahr() {return mengeJahr;}
	public String getMengeMonat() {	return mengeMonat;}
	public String getVerbrauchGes() {return verbrauchGes;}
	public String getVerbrauchJahr() {return verbrauchJahr;}
	public String getVerbrauchMonat() {	return verbrauchMonat;}
	public String getPreisGes() {return preisGes;}
	public String getPreisJahr() {return preisJahr;}
	public String getPreisMonat() {	return preisMonat;}
	public String getKostenGes() {return kostenGes;}
	public String getKostenJahr() {	return kostenJahr;}
	public String getKostenMonat() {return kostenMonat;}
	public String getServiceGes() {	return serviceGes;}
	public String getServiceJahr() {return serviceJahr;}
	public String getServiceMonat() {return serviceMonat;}
	public String getGesKostGes() {	return gesKostGes;}
	public String getGesKostJahr() {return gesKostJahr;}
	public String getGesKostMonat() {return gesKostMonat;}
	public String getKostKMGes() {return kostKMGes;}
	public String getKostKMJahr() {	return kostKMJahr;}
	public String getKostKMMonat() {return kostKMMonat;}
	
}
