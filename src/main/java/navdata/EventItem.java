/*
 * Holds one event's numeric id and display name; two items are equal only when both id and name
 * match.
 */
package navdata;

public class EventItem
{
    public int eventId;
    public String eventName;

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof EventItem)
        {
            EventItem other = (EventItem)obj;
            if (!other.eventName.equals(eventName)) return false;
            if (other.eventId != eventId) return false;
            return true;
        }
        return false;
    }

    public EventItem(int eventId, String eventName)
    {
        this.eventId = eventId;
        this.eventName = eventName;
    }

    @Override
    public String toString()
    {
        // Only the name is returned, so anything that prints an item shows no id.
        return eventName;
    }
}
