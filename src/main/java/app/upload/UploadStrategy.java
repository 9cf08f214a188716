package app.upload;

/** An upload policy that decides by itself, whatever the events (strategy ids 1, 2 and 4). */
public interface UploadStrategy extends UploadPolicy {
}
