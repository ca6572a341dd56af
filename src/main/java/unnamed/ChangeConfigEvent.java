package unnamed;

/**
 * Bus event telling screens that the fleet or car settings changed.
 */
public class ChangeConfigEvent {
}
