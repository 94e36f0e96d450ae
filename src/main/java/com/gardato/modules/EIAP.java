/*
 * Connects in-app billing to the native engine through static state. init builds the billing
 * helper, but only once a manual init has happened. It then records the resolved store and, on a
 * new thread, queries prices and owned items. Results from a live buy or from the inventory query
 * go through onPurchaseFinished. That method packs a flag word, parks the purchase in one of 20
 * pending slots and passes both to ELib.check. Native code later calls freePurchase to drop or
 * hand over a parked purchase, and consume results return through onConsumeFinished. The store
 * index and store name persist in the activity preferences under storeN and storeL.
 */
package com.gardato.modules;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gardato.engine.EActivity;
import com.gardato.engine.ELib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.SkuMappingException;
import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.c;
import org.onepf.oms.appstore.googleUtils.d;
import org.onepf.oms.appstore.googleUtils.e;
import org.onepf.oms.appstore.googleUtils.g;
import org.onepf.oms.appstore.h;
import org.onepf.oms.f;
import org.onepf.oms.f$8;

public class EIAP {
	
	/**
	 * The index in this array is the SKU number used by every index-based method here and in the
	 * ELib calls. skuEnabled, skuSmsAllowed and skuNonConsumable are parallel arrays and must keep
	 * the same length and order.
	 */
	private final static String[] skus = {
		"com.vividgames.motohot.hc_pack100", 
		"com.vividgames.motohot.hc_pack600", 
		"com.vividgames.motohot.hc_pack1500", 
		"com.vividgames.motohot.hc_pack3200", 
		"com.vividgames.motohot.hc_pack9000", 
		"com.vividgames.motohot.hc_pack20000", 
	};
	
	/**
	 * The entries can change: init clears some of them under SMS billing. Disabled SKUs are
	 * skipped by findSkuIndex, refused by buy and flagged with 4 in purchase results.
	 */
	private final static boolean[] skuEnabled = {
		true,
		true,
		true,
		true,
		true,
		true,
	};

	// SKUs that stay enabled under sms billing
	private final static boolean[] skuSmsAllowed = {
		false,
		false,
		false,
		false,
		false,
		false,
	};
	
	// non-consumable SKUs
	private final static boolean[] skuNonConsumable = {
		false,
		false,
		false,
		false,
		false,
		false,
	};
	
	// you should fill this array only if you want to use SKUs with different names in stores
	private final static String[][] skuMappings = new String[][] {
			};

	/**
	 * Null until init builds it, and null again after onDestroy. buy, freePurchase and
	 * onActivityResult all call into it.
	 */
	private static f billingHelper;
	/**
	 * Set to true only by the setup callback on success. While it is false, buy refuses with
	 * iapRespond(6, n, 1).
	 */
	private static boolean initialized = false;
	/**
	 * Until one init(true) has run, every init(false) returns at once.
	 */
	private static boolean wasManualInit = false;
	/**
	 * Lets the SKU mapping loop run once per process, even when the helper is rebuilt after
	 * onDestroy.
	 */
	private static boolean skuMapped = false;
	
	/**
	 * Starts true, and is false only while the latest setup result code is 3.
	 */
	private static boolean billingAvailable = true;
	private static String currentStore;
	private static boolean smsBilling = false;
	private static boolean storeLoaded = false;
	
	private final static String[] knownStores = { "com.google.play" }; 
	/**
	 * Position of currentStore in knownStores, or -1 when the store is unresolved or unknown.
	 * loadStorePrefs fills it from the preferences when it is still -1.
	 */
	private static int storeIndex = -1;
	/**
	 * Set by onActivityResult from the result intent under SMS billing. It is passed to
	 * ELib.consume once and then reset to 0.
	 */
	private static int creditAmount = 0;
	/**
	 * SKU number of the last buy call. onPurchaseFinished uses it once as a fallback on store 1.
	 */
	private static int lastBuyIndex = -1;
	
	public static boolean isBillingAvailable() {
		return billingAvailable;
	}

	/**
	 * Runs at most once per process, and onStoreResolved also sets storeLoaded. It fills only
	 * values not already set, so a store resolved during setup wins over the saved one.
	 */
	private static void loadStorePrefs() {
		if (storeLoaded) return;
		storeLoaded = true;
		try {
			SharedPreferences prefs = EActivity.mainapp.getPreferences(0);
			if (storeIndex == -1) storeIndex = prefs.getInt("storeN", -1);
			if (currentStore == null) {
				String c = prefs.getString("storeL", null);
				// Only the SMS flag is taken from the saved name; currentStore itself stays null.
				if (c != null)
					smsBilling = c.equals("com.fortumo.billing");
			}
		} catch (Exception e) {
			Log.d("IAP: JAVA ", "IAP: JAVA storeN exc! " + e);
		}
		Log.d("IAP: JAVA ", "IAP: JAVA storeN got " + storeIndex + " " + smsBilling);
	}
	
	public static int getStore() { 
		loadStorePrefs();
		return storeIndex;
	}

	public static boolean isSMSBilling() {
		loadStorePrefs();
		return smsBilling;
	}
	
	/**
	 * Runs after setup succeeds. For a store in knownStores it saves the index and name, so
	 * com.google.play gives storeIndex 0 and writes storeN 0 and storeL com.google.play. Any other
	 * case leaves storeIndex at -1.
	 */
	static void onStoreResolved() {
		if (currentStore != null) {
			// Marking the preferences as loaded stops a later getStore or isSMSBilling from
			// replacing the values resolved here.
			storeLoaded = true;
			smsBilling = currentStore.equals("com.fortumo.billing");
			ELib.iapRespond(9, isSMSBilling() ? 0 : 1, 0);
			for (int i = 0; i < knownStores.length; ++i) {
				if (currentStore.equals(knownStores[i])) {
					storeIndex = i;
					try {
						Log.d("IAP: JAVA ", "IAP: JAVA storeN set " + storeIndex + " " + currentStore);
						SharedPreferences prefs = EActivity.mainapp.getPreferences(0);
						String s = prefs.getString("storeL", null);
						// iapRespond(10, 0, 0) is sent only when no store name was saved before,
						// and it is sent before the new name is written.
						if (s == null) ELib.iapRespond(10, 0, 0);
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("storeN", storeIndex);
						ed.putString("storeL", currentStore);
						ed.commit();
					} catch (Exception e) {
						Log.d("IAP: JAVA ", "IAP: JAVA storeN exc! " + e);
					}
					return;
				}
			}
		}
		storeIndex = -1;
	}
	
	/**
	 * Builds the bit word fl for ELib.check from these bits: 16 when manual, and 2 unless
	 * currentStore equals the store id tested below. 4 when the SKU is unknown or disabled, or
	 * when result.b() is true without 32. 8 for a non-consumable SKU. 1 for result codes -1005 and
	 * 1, and for code 6 on store 1. 32 for code 7 on store 1 with a non-consumable SKU. Example: a
	 * live buy of enabled consumable SKU 2 on store 0, with code 0 and result.b() false, gives fl
	 * 2.
	 */
	static void onPurchaseFinished(e purchase, c result, boolean manual) {
		Log.d("IAP: JAVA ", "IAP: JAVA Purchased result:" + result + ", purchase:" + purchase);
		int store = getStore();
		int fl = manual ? 16 : 0;
		if (currentStore == null || !currentStore.equals("com.amazon.apps")) {
			fl |= 2;
		}
		int n = findSkuIndex(purchase);
		// Only on store 1 and only for a live purchase does the SKU index fall back to
		// lastBuyIndex. It is cleared so it is used once.
		if (store == 1 && n == -1 && !manual) {
			n = lastBuyIndex;
			lastBuyIndex = -1;
			Log.d("IAP: JAVA ", "IAP: JAVA n from lastBuy " + n);
		}
		if (n == -1) {
			fl |= 4;
		} else {
			if (!skuEnabled[n]) fl |= 4;
			if (skuNonConsumable[n]) fl |= 8;
		}
		if (result != null) {
			switch (result.a) {
			case -1005:
			case 1:
				fl |= 1;
				break;
			case 7:
				if (store == 1) {
					if ((fl & 8) != 0) 
						fl |= 32;
				}
				break;
			case 6:
				if (store == 1) {
					fl |= 1;
				}
				break;
			}
			if (result.b()) {
				if ((fl & 32) == 0)
					fl |= 4;
			}
		}
		int n2 = -1;
		String orderId = null;
		String purchaseId = null;
		String signature = null;
		if (purchase != null) {
			// keep the purchase in a free slot until native code releases or consumes it
			for (int i = 0; i < pendingPurchases.length; ++i) {
				// When all 20 slots are taken, n2 stays -1 and the purchase is not parked.
				// freePurchase(-1, 0) then returns early.
				if (pendingPurchases[i] == null) {
					pendingPurchases[i] = purchase;
					pendingManual[i] = manual;
					n2 = i;
					break;
				}
			}
			orderId = purchase.g;
			signature = purchase.j;
			purchaseId = purchase.i;
			// Without purchase.i, store 1 falls back to purchase.h, and then to a fixed marker
			// when flag 32 is set. Store 4 uses the object's string form.
			if (purchaseId == null) {
				if (store == 1) {
					purchaseId = purchase.h;
					if (purchaseId == null && (fl & 32) != 0) {
						purchaseId = "amazonOwned";
				    }
				} else if (store == 4) {
					purchaseId = purchase.toString();
				}
			}
		}
		// A return of -1 hands the purchase to billingHelper.a with a null listener, and any value
		// other than 1 also frees its slot n2 with fl 0.
		int checkResult = ELib.check(store, n, fl, n2, orderId, purchaseId, signature);
		
		if (checkResult == -1)
			billingHelper.a(purchase, null);
		if (checkResult != 1)
			freePurchase(n2, 0);
	}
	
	/**
	 * fl carries 16 for purchases parked from the inventory query, which arrive through
	 * consumeManualListener. It carries 4 when the SKU is unknown or disabled, or result.b() is
	 * true. The pending creditAmount is reset after the report, so it is reported once.
	 */
	static void onConsumeFinished(e purchase, c result, boolean manual) {
		Log.d("IAP: JAVA ", "IAP: JAVA Consumption finished. Purchase: " + purchase.i + " Sign: " + purchase.j);
		int n = findSkuIndex(purchase);
		int fl = manual ? 0x10 : 0;
		if (n == -1 || !skuEnabled[n] || (result != null  && result.b()))
			fl |= 4; 
		ELib.consume(n, fl, creditAmount);
		creditAmount = 0;
	}
	
	/**
	 * Runs when the query thread started by init finishes. It first reports a price for each
	 * enabled SKU, and reports false with null when the SKU has no entry or no price. Then, for
	 * each enabled SKU where iapRespond(8, i, 0) returns 0, it passes any owned purchase to
	 * onPurchaseFinished as manual.
	 */
	private static b.e inventoryListener = new b.e() {
		@Override
		public void a(c result, d inventory) {
			Log.d("IAP: JAVA ", "IAP: JAVA Query inventory finished " + inventory);

			if (result.b()) {
				Log.d("IAP: JAVA ", "IAP: JAVA Failed to query inventory: " + result);
				return;
			} else {
				
				for (int i = 0; i < skus.length; ++i)
				if (skuEnabled[i]) {
				 	
					Log.d("IAP: JAVA ", "IAP: JAVA Checking: " + skus[i]);

					g info = inventory.a.get(skus[i]);
					Log.d("IAP: JAVA ", "IAP: JAVA info " + info);
					String price = (info == null) ? null : info.d;
					if (price == null) {
						 ELib.setPrice(false, i, null);
					 } else {
						ELib.setPrice(true, i, price);
					 }
				}
				for (int i = 0; i < skus.length; ++i)
				if (skuEnabled[i]) {
					int res = ELib.iapRespond(8, i, 0);
					if (res == 0) {
						e p = inventory.b.get(skus[i]);
						if (p != null) {
							onPurchaseFinished(p, null, true);
						}
					}

				}
				Log.d("IAP: JAVA ", "IAP: JAVA Initial inventory query finished");
			}
		}
	};
	
	/**
	 * Slots are indexed by the n2 passed to ELib.check. pendingManual records, per slot, which
	 * consume listener freePurchase will use.
	 */
	private static e[] pendingPurchases = new e[20];
	private static boolean[] pendingManual = new boolean[20];
	
	/**
	 * Results of the purchase flow started in buy arrive here, with manual false.
	 */
	private static b.c purchaseListener = new b.c() {
		@Override
		public void a(c result, e purchase) {										
			onPurchaseFinished(purchase, result, false);
		}
	};


	/**
	 * Used by freePurchase for purchases parked from a live buy.
	 */
	private static b.a consumeListener = new b.a() {
		@Override
		public void a(e purchase, c result) {
			onConsumeFinished(purchase, result, false);
		}
	};
	
	/**
	 * Used by freePurchase for purchases parked from the inventory query, so onConsumeFinished
	 * adds flag 16.
	 */
	private static b.a consumeManualListener = new b.a() {
		@Override
		public void a(e purchase, c result) {			
			onConsumeFinished(purchase, result, true);
		}
	};

	/**
	 * Clears the helper and initialized, so the next allowed init builds a new helper. skuMapped
	 * and wasManualInit stay set.
	 */
	public static void onDestroy() {
		if (billingHelper != null) {
			org.onepf.oms.a.b.b("Disposing.");
			if (billingHelper.e != null)
				billingHelper.e.a();
			billingHelper.d_3 = null;
			billingHelper.e = null;
			billingHelper.c_3 = null;
			billingHelper.a_4 = 2;
		}
		billingHelper = null;
		initialized = false;
	}

	/**
	 * Refuses with iapRespond(6, n, 2) for a disabled SKU, and with iapRespond(6, n, 1) before
	 * setup succeeds. Otherwise it records n for the store 1 fallback and clears creditAmount. The
	 * payload is "AP" plus the number returned by iapRespond(7, ...), which receives 1 for
	 * non-consumables.
	 */
	public static void buy(int n) {
		if (billingHelper != null && initialized) {	
			if (!skuEnabled[n]) {
				ELib.iapRespond(6, n, 2);
				return;
			}
			lastBuyIndex = n;
			creditAmount = 0;
			String payload = "AP" + ELib.iapRespond(7, n, skuNonConsumable[n] ? 1 : 0);
			Log.d("IAP: JAVA ", "IAP: JAVA BUY " + n + " " + payload);
			billingHelper.a("launchPurchaseFlow");
			billingHelper.e.a(EActivity.mainapp, ((org.onepf.oms.g.a)null).a.b(billingHelper.d_3.a(), skus[n]), "inapp", purchaseListener, payload);
		} else {
			ELib.iapRespond(6, n, 1);
		}
	}
		
	/**
	 * A manual call always proceeds and sets wasManualInit, and an automatic call proceeds only
	 * after that. An existing helper is kept, so repeated calls do nothing until onDestroy.
	 * initialized is set only in the callback passed to billingHelper.a.
	 */
	public static void init(boolean manual) {
		Log.d("IAP: JAVA ", "IAP: JAVA init manual:" + manual + " wasManual:" + wasManualInit + " inited:" + initialized + " mHelper:" + billingHelper);

		if (manual) {
			wasManualInit = true;
		} else {
			if (!wasManualInit) return;
		}

		if (billingHelper == null) {
			initialized = false;
            
           if (!skuMapped) {
        	   skuMapped = true;
                // Each mapping row holds a store name at index 0, and at index j that store's SKU
                // for skus[j - 1]. A failing entry is logged and the remaining entries still run.
                for (int i = 0; i < skuMappings.length; ++i) {
                	for (int j = 1; j < skuMappings[i].length; ++j) {
                		if (!skuEnabled[j - 1]) continue;
						try {
							String sku = skus[j - 1];
							String ns = skuMappings[i][0];
							String ss = skuMappings[i][j];
							
		                    if (TextUtils.isEmpty(sku)){
		                        throw SkuMappingException.a(1);
		                    }
		
		                    org.onepf.oms.g packageSkuMapper = ((org.onepf.oms.g.a)null).a;
		                    org.onepf.oms.g.a(ns, ss);       
		                    // skuMap and storeSkuMap are kept as inverse maps per store. A
		                    // repeated SKU, or a store SKU that is already taken, throws and that
		                    // pair is skipped.
		                    Map<String, String> skuMap = (Map<String, String>)packageSkuMapper.a.get(ns);
		                    if (skuMap == null) {
		                    	skuMap = new HashMap();
		                        packageSkuMapper.a.put(ns, skuMap);
		                    } else if (skuMap.containsKey(sku)) {
		                        throw new SkuMappingException("Already specified SKU. sku: " + sku + " -> storeSku: " + (String)skuMap.get(sku));
		                    }
		                    
		                    Map<String, String> storeSkuMap = (Map<String, String>)packageSkuMapper.b_3.get(ns);
		                    if (storeSkuMap == null) {
		                    	storeSkuMap = new HashMap();
		                        packageSkuMapper.b_3.put(ns, storeSkuMap);
		                    } else if (storeSkuMap.get(ss) != null) {
		                        throw new SkuMappingException("Ambiguous SKU mapping. You try to map sku: " + sku + " -> storeSku: " + ss + ", that is already mapped to sku: " + (String)storeSkuMap.get(ss));
		                    }
		                    
		                    skuMap.put(sku, ss);
		                    storeSkuMap.put(ss, sku);
						} catch (Exception e) {
							Log.d("IAP: JAVA ", "IAP: JAVA  exc!!! " + skus[j - 1] + " / " + e);
						}
                	}
                }
            }
			org.onepf.oms.f.c.a optionsBuilder = ( new org.onepf.oms.f.c.a() );
			String checka[] = {"com.google.play"}; 
			optionsBuilder.c.addAll(Arrays.asList(checka));
			optionsBuilder.h = 2;
			String checkb[] = {"com.google.play"};
			optionsBuilder.a.addAll(Arrays.asList(checkb));			
			optionsBuilder.g = 1;
			billingHelper = new org.onepf.oms.f(EActivity.mainapp, new org.onepf.oms.f.c(
					Collections.unmodifiableSet(optionsBuilder.b), Collections.unmodifiableSet(optionsBuilder.c),
					Collections.unmodifiableMap(optionsBuilder.d), optionsBuilder.e, optionsBuilder.g,
					Collections.unmodifiableSet(optionsBuilder.a), optionsBuilder.f, optionsBuilder.h, (byte) 0)); 
			if (ELib.iapRespond(5, 0, 0) != 0) {
				org.onepf.oms.a.b.a();
				 h.a_4 = (true);
			 }
			billingHelper.a( new b.d() {
				@Override
				public void a(c result) {
					// Recomputed on every setup result, whether setup succeeded or failed.
					billingAvailable = result.a != 3;
					if (result.a()) {
						Log.d("IAP: JAVA ", "IAP: JAVA success " + result);
						initialized = true;													
						currentStore = billingHelper.d_3 == null ? null : billingHelper.d_3.a();
						onStoreResolved();
						
						Log.d("IAP: JAVA ", "IAP: JAVA currentStore:" + currentStore + " storeN:" + storeIndex + " isSMSBilling:" + smsBilling);

						List<String> listSKU = new ArrayList<String>();
						// Under SMS billing, skuEnabled is cleared permanently for SKUs not in
						// skuSmsAllowed, which also hides them from findSkuIndex and buy. With
						// every skuSmsAllowed entry false, the inventory query then receives an
						// empty list.
						for (int i = 0; i < skus.length; ++i) {
							// under sms billing only sms-allowed SKUs stay enabled
							if (smsBilling && !skuSmsAllowed[i]) {
								skuEnabled[i] = false;
							}
							if (skuEnabled[i])
								listSKU.add(skus[i]);			
						}
												
						Log.d("IAP: JAVA ", "IAP: JAVA listSKU " + listSKU);
						
						billingHelper.a("queryInventory");
						if (inventoryListener == null) {
							throw new IllegalArgumentException("Inventory listener must be not null");
						}
						// The query runs on its own thread and ends in inventoryListener.
						new Thread(new f$8(billingHelper, listSKU, inventoryListener)).start();
					} else {
						Log.d("IAP: JAVA ", "IAP: JAVA failed " + result);
						initialized = false;							
					}
				}
				});
		}
	}
	
	/**
	 * Returns -1 for a null purchase, a null SKU, or an unknown or disabled SKU.
	 */
	private static int findSkuIndex(e purchase) {
		String sku = purchase == null ? null : purchase.d;
		if (sku == null) return -1;
		for (int i = 0; i < skus.length; ++i) {
			if (skuEnabled[i] && sku.equals(skus[i]))
				return i;
		}
		return -1;
	}

	/**
	 * n is a slot number from ELib.check. fl 0 empties the slot. fl 1 hands the parked purchase to
	 * billingHelper.a with the consume listener that matches its manual flag, and fl 2 hands it
	 * over with a null listener. Other fl values do nothing.
	 */
	public static void freePurchase(int n, int fl) {
		if (fl == 0) {
			Log.d("IAP: JAVA ", "IAP: JAVA freePurchase " + n);
			if (n < 0)
				return;
			pendingPurchases[n] = null;
		} else if (fl == 1) {
			Log.d("IAP: JAVA ", "IAP: JAVA consume" + n + " " + pendingPurchases[n]);
			if (n < 0 || pendingPurchases[n] == null)
				return;
			billingHelper.a(pendingPurchases[n], pendingManual[n] ? consumeManualListener : consumeListener);
			pendingPurchases[n] = null;
		} else if (fl == 2) {
			Log.d("IAP: JAVA ", "IAP: JAVA consume crack " + n + " " + pendingPurchases[n]);
			if (n < 0 || pendingPurchases[n] == null)
				return;
			billingHelper.a(pendingPurchases[n], null);
			pendingPurchases[n] = null;
		}
	}

	/**
	 * The result goes to billingHelper.b_3 when the request code matches f_3.j. It is dropped
	 * while a_4 is nonzero, and otherwise passes to billingHelper.e. When the result is handled,
	 * creditAmount is reset and, under SMS billing, read from the result extra. A missing extra
	 * leaves it at 0, and so does a value that Integer.parseInt rejects.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper != null) {
			org.onepf.oms.a.b.c("handleActivityResult() requestCode: ", requestCode, " resultCode: ", resultCode, " data: ", data);
			boolean res;
			if (requestCode == billingHelper.f_3.j && billingHelper.b_3 != null) {
				res = billingHelper.b_3.b().a(requestCode, resultCode, data);
			} else if (billingHelper.a_4 != 0) {
				org.onepf.oms.a.b.a("handleActivityResult() setup is not done. requestCode: ", requestCode, " resultCode: ", resultCode, " data: ", data);
				res = false;
			} else {
				res = billingHelper.e.a(requestCode, resultCode, data);
			}
			if (res) {
				creditAmount = 0;
				if (smsBilling && data != null) {
					try {
						Log.d("IAP: JAVA ", "IAP: JAVA handleActivityResult data:" + data + " " + data.getExtras());
						String r = data.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT");
						if (r != null) {
							creditAmount = Integer.parseInt(r);
						}
						Log.d("IAP: JAVA ", "IAP: JAVA creditAmount " + creditAmount);
					} catch (Exception e) {
						creditAmount = 0;
					}
				}
			}
		}
	}

}
