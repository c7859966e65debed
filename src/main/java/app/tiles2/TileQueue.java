/*
 * Holds pending tile requests and a list of loaded entries behind the object's monitor. In take,
 * when requests wait and fewer than timeout entries are loaded, the oldest request is removed;
 * otherwise take waits up to 200 ms per round and exits once another thread has set ready, which
 * it clears.
 */
package app.tiles2;

import java.util.LinkedList;
import java.util.List;

import app.render3.RenderSettings;
import app.render3.ZoomControl;

public class TileQueue<T extends TileKey> {

	public boolean ready;
	
	public final ZoomControl loader;
	
	public final RenderSettings store;
	
	public final List<T> loaded = new LinkedList<>();
	public final List<TileRequest<T>> pending = new LinkedList<>();
	
	public TileQueue(ZoomControl loader, RenderSettings store) {
		this.loader = loader;
		this.store = store;
	}
	
	public synchronized T take(int timeout) throws InterruptedException{
		while (true){
			if (!pending.isEmpty()){
				if (loaded.size() < timeout){
					TileRequest<T> tile = pending.remove(0);
					loaded.add(null);
					return null;
				}
			}
			wait(200);
			if (ready){
				ready=false;
				break;
			}
		}
				
		return null;
	}
	
}
