/*
 * Immutable menu entry that pairs a display name and an identification name with the int image id
 * passed in as imageId.
 */
package adapters;

public class Menu {
    private final String name;
    private final String identification_name;
    private final int image;

    public Menu(String name, String identification_name, int imageId) {
        this.name = name;
        this.identification_name = identification_name;
        this.image = imageId;
    }

    public String getName() {
        return name;
    }

    public String getIdentificationName() {
        return identification_name;
    }

    public int getImage() {
        return image;
    }
}
