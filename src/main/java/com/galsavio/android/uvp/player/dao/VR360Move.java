package com.galsavio.android.uvp.player.dao;

/**
 * Auxiliary object for notifying the VR 360 player information on the content's inital state
 *
 */
public final class VR360Move {
	
	/**
	 * Movement type is gesture based
	 */
	public static final int MOVEMENT_TYPE_GESTURE = 0;
	
	/**
	 * Movement type is sensor based
	 */
	public static final int MOVEMENT_TYPE_SENSOR = 1;
	
	/**
	 * The type is stored as given and is never checked against the two movement constants.
	 */
	private final int movementType;
	
	private final float yaw;
	private final float pitch;
	
	/**
	 * VR360Move main constructor
	 * @param movementType 	movement type is sensor or gesture {@link #MOVEMENT_TYPE_SENSOR MOVEMENT_TYPE_SENSOR}/{@link #MOVEMENT_TYPE_GESTURE MOVEMENT_TYPE_GESTURE}
	 * @param yaw  initial yaw
	 * @param pitch initial pitch
	 */
	public VR360Move(int movementType, float yaw, float pitch) {
		// All three values are fixed here; the object has no setters after construction.
		this.movementType = movementType;
		this.yaw = yaw;
		this.pitch = pitch;
	}
	
	/**
	 * Retrieves movement type
	 * @return
	 */
	public int getMovementType() {
		return movementType;
	}
	
	/**
	 * Retrieves the initial yaw
	 * @return
	 */
	public float getYaw() {
		return this.yaw;
	}
	
	/**
	 * Retrieves the initial pitch
	 * @return
	 */
	public float getPitch() {
		return this.pitch;
	}

}
