/*
 * Stand-in for a face-landmark detector (none is served by the registries here). It reports the
 * face that the run has placed in front of the camera, or none.
 */
package landmarks;

public final class FaceDetector {
    private FaceDetector() {}

    /** One detected face: each eye's open probability (-1 unread), head pitch and yaw in degrees,
     *  and the mouth's openness as a ratio of its width. */
    public static final class Face {
        public final float leftEyeOpen, rightEyeOpen, pitch, yaw, mouth;

        public Face(float leftEyeOpen, float rightEyeOpen, float pitch, float yaw, float mouth) {
            this.leftEyeOpen = leftEyeOpen;
            this.rightEyeOpen = rightEyeOpen;
            this.pitch = pitch;
            this.yaw = yaw;
            this.mouth = mouth;
        }
    }

    private static volatile Face inFront;

    /** Puts a face in front of the camera, or takes it away with null. */
    public static void place(Face face) { inFront = face; }

    /** The face in an NV21 frame, or null when there is none. */
    public static Face detect(byte[] nv21, int width, int height) { return inFront; }
}
