package app.welroro;

/**
 * The permission requester's log: MapLog under the name permission/fragment uses.
 */
public class PermissionLog extends MapLog {
}
