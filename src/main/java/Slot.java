/**
 * A plain record of a type id, level, byte payload and used flag.
 */
final class Slot {
   byte typeId;
   byte level;
   byte[] payload;
   boolean used;
}
