/*
 * Holds one store entry's display title, pearl count and lookup name.
 */
package net.valrivio.sail.adapter;

public class StoreItem {
	public String title;
	public int pearls;
	public String name;
}
