/*
 * Plain holder for one track's title, tags, file path, URL and raw bytes.
 */
package synovia.tiles;

public class TrackData
{
	public String title;
	public String tags;
	public String filePath;
	public String url;
	public byte[] content;
}
