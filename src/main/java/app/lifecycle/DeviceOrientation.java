/*
 * Maps a display rotation in degrees and the screen's width and height to an orientation constant,
 * each carrying a fixed integer that getValue returns for event payloads.
 */
package app.lifecycle;

enum DeviceOrientation {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    /**
     * Landscape is width greater than height, so 1920x1080 at rotation 270 gives LandscapeRight
     * (value 4). Rotations 0 and 90 share one branch, as do 180 and 270. Any other rotation, such
     * as 45, gives Unknown.
     */
    public static DeviceOrientation fromRotation(int width, int height, int rotation) {
        boolean isLandscape = width > height;
        switch (rotation) {
            case 0:
                return isLandscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;

            case 90:
                return isLandscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;

            case 180:
                return isLandscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;

            case 270:
                return isLandscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;

            default:
                return UIDeviceOrientationUnknown;

        }
    }

    private final int value;

    DeviceOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
