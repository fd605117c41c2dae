import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource holding a frame-count byte, one int offset per frame, then frame data; offsets
 * count from the start of that data.
 */
public final class SpriteSheet {

	public int frameCount = 0;
	private int[] offsets; 
	private char pakName;
	private int bufferedFrames = 0;
	private byte[] buffer;
	private DataInputStream dis;
	public Image currentImage;
	
	/**图片帧缓存*/
	private Image[] cachedImages;
	/**缓存帧ID*/
	private short[] cacheKeys;
	/**图片缓存最近使用顺序*/
	private short[] cacheOrder;
	/**缓存时的不同颜色变体索引*/
	private byte[] cacheVariants;
	private short cacheSize = 0;
	/**当前读取的帧索引*/
	private int currentFrame;

	/**
	 * 初始化动画。
	 * @param pakName 图片文件名
	 * @param min 最小帧
	 * @param cacheSize 缓存的图片数量。0为不缓存
	 */
	public SpriteSheet(char pakName,int min,int cacheSize) {
		this.pakName = pakName;
		// bufferedFrames is how many leading frames loadBufferedFrames buffers; zero buffers none,
		// and a negative one also leaves the cache arrays unallocated.
		bufferedFrames = min;
		currentFrame = 0;
		//读取图片帧的偏移
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream("/" +pakName));
			//读取共有帧数
			frameCount = dis.readUnsignedByte();
			offsets = new int[frameCount];
			for (int i = 0; i < frameCount; i++) {
				offsets[i] = dis.readInt();
			}
		} catch (Exception e) {}
		//创建缓存
		this.cacheSize = (short) cacheSize;
		// Must follow the offset-table read, since loadBufferedFrames continues from the stream
		// position just past it.
		loadBufferedFrames();
		// The stream now sits at the start of frame number bufferedFrames, so sequential reads
		// continue from there.
		currentFrame = bufferedFrames;
	}

	private void loadBufferedFrames() {
		//建立缓存
		if (bufferedFrames < 0) return;

		try {
			//读取所有帧的图片数据
			buffer = new byte[offsets[bufferedFrames]];
			dis.readFully(buffer);
		} catch (Exception e) {}

		if (cacheSize > 0) {
			//创建缓存
			cachedImages = new Image[cacheSize];
			cacheKeys = new short[cacheSize];
			cacheOrder = new short[cacheSize];
			cacheVariants = new byte[cacheSize];
			clearCache();
		}
	}

	public final DataInputStream seekFrame(int frameIndex) {
		//关闭文件
		closeStream(dis);
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream("/" + pakName));
			// The stream is reopened and the header skipped; with frameCount 5 and offsets[2] =
			// 300, frame 2 starts 1 + 20 + 300 = 321 bytes in.
			dis.skipBytes(1 + (frameCount << 2) + offsets[frameIndex]);
		} catch (Exception e) {
			closeStream(dis);
		}
		currentFrame = frameIndex;
		return dis;
	}

	public final void close() {
		//关闭文件
		closeStream(dis);
		dis = null;
	}

	private static void closeStream(DataInputStream dis) {
		if (dis != null) {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	public final DataInputStream advanceFrame() {
		//读取下一帧（顺序读取）
		currentFrame++;
		return dis;
	}

	public final Image readImage() {
		//读取单幅图片（顺序读取）
		Image img = null;
		try {
			// Needs currentFrame + 1 < frameCount, with the stream already at the start of
			// currentFrame.
			final int frameSize = offsets[currentFrame + 1] - offsets[currentFrame];
			final byte[] imageData = new byte[frameSize];
			dis.readFully(imageData);
			img = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {}
		currentFrame++;
		return img;
	}

	/**
	 * Returns the slot holding frameIndex with variantIndex, or with any variant when paletteData
	 * is null; on a miss the order-0 slot, the least recently used, is refilled.
	 */
	private short findCacheSlot(int frameIndex, byte[] paletteData, int variantIndex) {
		//查询该图片是否已缓存
		short i;
		for (i = 0; i < cacheSize; i++) {
			//判断缓存帧ID是否匹配
			if (cacheKeys[i] != frameIndex) {
				continue;
			}
			//调色板是否匹配
			if (paletteData == null) { //原始调色板
				break;
			}
			//判断颜色变体索引
			if (cacheVariants[i] == variantIndex) {
				break;
			}
		}
		if (i >= cacheSize) {
			//没有找到缓存帧，新建一个
			int idx = 0;
			for (i = 0; i < cacheSize; i++) {
				// clearCache makes cacheOrder a permutation of 0..cacheSize-1 and loadCachedImage
				// keeps it one, so an order-0 slot always exists.
				if (cacheOrder[i] == 0) {
					//查找缓存最近使用顺序，找到为0的缓存池，把新缓存放这里
					idx = i;
					break;
				}
			}
			//建立缓存
			cachedImages[idx] = createImage(frameIndex, paletteData, variantIndex);
			//缓存帧ID
			cacheKeys[idx] = (short) frameIndex;
			//颜色变体索引
			cacheVariants[idx] = (byte) variantIndex;
			//返回ID
			i = (short) idx;
		}
		return i;
	}

	public final void clearCache() {
		//当前帧缓存
		currentImage = null;

		for (short s = 0; s < cacheSize; s++) {
			// -1 marks an empty slot so no real frame index matches it.
			cacheKeys[s] = -1; //空的缓存帧ID
			cacheOrder[s] = s; //最近使用顺序
			cachedImages[s] = null;
			cacheVariants[s] = -1;
		}
	}

	public final void getImage(int frameIndex) {
		loadCachedImage(frameIndex, null, -1);
	}

	//相对于 getImage()，支持不同颜色变体
	private void loadCachedImage(int frameIndex, byte[] paletteData, int variantIndex) {
		//加载图片
		currentImage = null;
		//图片缓存可用时
		if (cacheSize > 0) {
			short i = findCacheSlot(frameIndex, paletteData, variantIndex);
			//缓存最近使用顺序
			short ord = cacheOrder[i];
			//设置该缓存优先顺序为最高
			cacheOrder[i] = cacheSize;
			//把其余低于该缓存优先顺序的帧减1
			for (short s = 0; s < cacheSize; s++) {
				if (cacheOrder[s] > ord) {
					cacheOrder[s]--;
				}
			}
			//当前帧缓存
			currentImage = cachedImages[i];
		} else {
			//建立图片
			currentImage = createImage(frameIndex, paletteData, variantIndex);
		}
	}

	private Image createImage(int frameIndex, byte[] paletteData, int variantIndex) {
		Image img = null;
		try {
			int startPos = offsets[frameIndex];
			// frameIndex + 1 must not exceed the frame count buffered by loadBufferedFrames; a
			// zero-length frame yields null.
			int frameSize = offsets[frameIndex + 1] - offsets[frameIndex];
			if (frameSize == 0) return null;
			if(paletteData!=null) {
				int paletteOffset = 4+paletteData[0]*3;
				// Each variant spans 4 + 3 × paletteData[0] bytes after the first byte; with
				// paletteData[0] = 2, variant 1 is bytes 11 to 20. The copy edits buffer in place,
				// so later decodes of this frame, even with a null palette, use the last variant
				// written.
				System.arraycopy(paletteData, 1+paletteOffset*variantIndex, buffer, startPos + 41, paletteOffset);
			}
			//选取缓存图片;部分改了颜色
			img = Image.createImage(buffer, startPos, frameSize);
		} catch (Exception e) {}

		return img;
	}
}
