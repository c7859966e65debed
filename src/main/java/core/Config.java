package core;

/** Settings handed to a ListenerSet; it reads none of them. */
public interface Config {
}
