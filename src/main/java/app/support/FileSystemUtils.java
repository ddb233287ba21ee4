/*
 * Creates folders and files on disk and reports the outcome by checking existence afterwards, not
 * by trusting what the java.io.File calls return. createDirectory turns a folder path into a
 * FolderCreateResult, and deleteFile treats a missing file as already deleted. ensureEmptyFile and
 * createNewFile combine the two: they clear any existing file and make its parent folders. The
 * path is then left free (ensureEmptyFile) or holds a new, empty file (createNewFile).
 */
package app.support;

import java.io.File;
import java.io.IOException;

public class FileSystemUtils
{
    private static final String TAG = "d";

    /**
     * Success means the folder exists afterwards, FileExists that a non-directory still occupies
     * the path, and CouldNotCreate that mkdirs left nothing there.
     */
    public enum FolderCreateResult
    {
        Success,
        FileExists,
        CouldNotCreate
    }

    /*
        Creates all directories needed for given file
     */
    public static FolderCreateResult createDirectory(File file, boolean replaceExistingFile)
    {
        // A path with no parent passes null here, and the File constructor rejects it with
        // NullPointerException.
        return createDirectory(file.getParent(), replaceExistingFile);
    }

    /*
        Creates all directories needed for a given file path
     */
    public static FolderCreateResult createDirectory(String directoryPath, boolean replaceExistingFile)
    {
        File directory = new File(directoryPath);
        // An existing directory is returned as Success without being touched, so
        // replaceExistingFile matters only when a plain file sits at the path.
        if (directory.exists() && directory.isDirectory())
        {
            return FolderCreateResult.Success;
        }

        // With replaceExistingFile set, a plain file at the path is deleted so the directory can take
        // its place. Otherwise such a file yields FileExists.
        if (replaceExistingFile && directory.exists())
        {
            directory.delete();
        }

        // Reached with a non-directory still present: either replacement was off or the delete
        // above failed, whose result is not checked separately.
        if (directory.exists())
        {
            return FolderCreateResult.FileExists;
        }

        // The result of mkdirs is ignored. The existence check below decides, so a directory
        // created by someone else at the same time still counts as Success.
        directory.mkdirs();

        return directory.exists() ? FolderCreateResult.Success : FolderCreateResult.CouldNotCreate;
    }

    public static boolean deleteFile(String filePath)
    {
        return deleteFile(new File(filePath));
    }

    public static boolean deleteFile(File file)
    {
        // A null or missing file counts as deleted.
        if (file == null || !file.exists())
        {
            return true;
        }

        file.delete();
        // The result reflects whether the file is gone, not what delete returned.
        return !file.exists();
    }

    /**
     * Ensures the parent folders exist and removes any existing file at the path. The file itself
     * is not created.
     */
    public static void ensureEmptyFile(String filePath) throws IOException
    {
        // The File overload passes the parent path, so a plain file sitting where the parent
        // folder belongs is deleted to make room for it.
        FolderCreateResult createResult = FileSystemUtils.createDirectory(new File(filePath), true);

        // Any outcome but Success, including FileExists, aborts before the target file itself is
        // touched.
        if (createResult != FolderCreateResult.Success)
        {
            throw new IOException("Couldn't create folder for file [" + filePath + "]");
        }

        // The folder step only clears the parent path; this step removes whatever already sits at
        // filePath, so the caller starts from an absent file.
        if (!FileSystemUtils.deleteFile(filePath))
        {
            throw new IOException("Couldn't delete file [" + filePath + "]");
        }
    }

    /**
     * Returns true only when the file exists once the method ends; a failed delete, a failed
     * folder step or an IOException all give false.
     */
    public static boolean createNewFile(File file, boolean createParentDirs)
    {
        try
        {
            if (file.exists())
            {

                // An existing file is removed first so the new file starts empty. If removal
                // fails, the method returns false.
                if (!FileSystemUtils.deleteFile(file.getPath()))
                {
                    return false;
                }
            }

            // Without createParentDirs a missing parent folder makes file.createNewFile throw
            // IOException, which the catch below turns into false.
            if (createParentDirs)
            {
                // Passing the file itself means its parent folder is made, and a plain file at
                // that parent path is replaced.
                if (FileSystemUtils.createDirectory(file, true) != FolderCreateResult.Success)
                {
                    return false;
                }
            }

            // The return value is ignored. The existence check decides success, so a file that
            // already exists after this call still counts.
            file.createNewFile();

            return file.exists();
        }
        catch (IOException ex)
        {
            AppLogger.logError(TAG, "createNewFile failed for path [" + file.getPath() + "]", ex);
            return false;
        }
    }
}
