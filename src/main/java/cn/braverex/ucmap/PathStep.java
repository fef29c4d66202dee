package cn.braverex.ucmap;

/**
 * One step element collected by PathContentHandler.
 */
class PathStep {

	PathStep(PathContentHandler owner) {
	}
}
