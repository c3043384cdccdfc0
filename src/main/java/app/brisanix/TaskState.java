/*
 * Five job states; their declaration order fixes each constant's ordinal().
 */
package app.brisanix;

/**
 * Progress of a PlaylistBuilder or PlaylistSerializer job.
 */
enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
