/*
 * Thread subclass with no members of its own; ReverseGeocodeTask's constructor accepts one.
 */
package synovia.tiles;

public class PlaceholderThread extends Thread 
{
}
