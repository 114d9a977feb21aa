// Stand-in for GeckoLib's DataTickets: the built-in render-state data the renderer fills each frame.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    public static final DataTicket<Float> PARTIAL_TICK = DataTicket.create("partial_tick", Float.class);
    public static final DataTicket<Float> ENTITY_PITCH = DataTicket.create("entity_pitch", Float.class);
    /** Head yaw relative to the body, in degrees. */
    public static final DataTicket<Float> ENTITY_YAW = DataTicket.create("entity_yaw", Float.class);
    public static final DataTicket<Float> ENTITY_BODY_YAW = DataTicket.create("entity_body_yaw", Float.class);

    private DataTickets() {
    }
}
