/*
 * Immutable value holding one media item's file name, folder path and state; MediaAdapter treats
 * an empty name and path as the add-photo tile.
 */
package adapters;

public class Media {
    private final String file_name, folder_path, state;

    public Media(String file_name, String folder_path, String state) {
        this.file_name = file_name;
        this.folder_path = folder_path;
        this.state = state;
    }

    public String getFileName() {
        return file_name;
    }

    public String getFolderPath() {
        return folder_path;
    }

    public String getState() {
        return state;
    }
}
