package com.dorrevik.widget;

/**
 * LotteryWheelLeaf posts this task after a spin. It reads the leaf's package-private fields
 * directly.
 */
final class SpinEndNotifier implements Runnable {
  final LotteryWheelLeaf leaf;

  SpinEndNotifier(LotteryWheelLeaf leaf) {
    this.leaf = leaf;
  }

  @Override
  public void run() {
    // With no listener set, nothing happens, including the normalisation below.
    if (leaf.listener != null) {
      LotteryWheelLeaf.OnSpinEndListener listener = leaf.listener;
      // normalizes the wheel's rotation and works out the sector it stopped on;
      // the listener itself is called without the sector
      @SuppressWarnings("unused")
      int currentSector;
      int effectiveDegrees = (leaf.rotation % 360 + 360) % 360;
      // The wrapped angle is written back, so the leaf's rotation is 0 to 359 afterwards.
      leaf.rotation = effectiveDegrees;
      int degreesPerSector = 360 / leaf.sectorCount;
      int currentSection = effectiveDegrees / degreesPerSector;
      if (currentSection >= 0
          && currentSection <= leaf.sectorCount / 2) {
        currentSector = leaf.sectorCount / 2 - currentSection;
      } else {
        currentSector = (leaf.sectorCount - currentSection)
            + (leaf.sectorCount / 2);
      }
      listener.onSpinEnd();
    }
  }
}
