"""Stand-in for the setup kit's tools: the installer unpacker (unshield) and the game-code
translator. The installer is a zip (also one behind an exe stub) holding gta2.exe and data/;
"lift" writes C source computed from the game's executable for the runner to compile.
Exit status 3 means the chosen installer or folder is not the game."""
import argparse
import os
import shutil
import sys
import zipfile
import zlib

WRONG_FILE = 3
EXE_NAMES = ("gta2.exe", "GTA2.exe")


def executable(game):
    for name in EXE_NAMES:
        path = os.path.join(game, name)
        if os.path.isfile(path):
            return path
    return None


def is_game(folder):
    return executable(folder) is not None and os.path.isdir(os.path.join(folder, "data"))


def check(args):
    ok = is_game(args.game)
    print("check %s: %s" % (args.game, "the game" if ok else "no game"))
    return 0 if ok else 1


def extract(args):
    os.makedirs(args.game, exist_ok=True)
    if args.folder:
        if not is_game(args.folder):
            print("%s holds no gta2.exe with a data folder" % args.folder)
            return WRONG_FILE
        shutil.copytree(args.folder, args.game, dirs_exist_ok=True)
        print("copied %s to %s" % (args.folder, args.game))
        return 0
    if not zipfile.is_zipfile(args.installer):
        print("%s is no installer" % args.installer)
        return WRONG_FILE
    with zipfile.ZipFile(args.installer) as z:
        names = z.namelist()
        if not (set(EXE_NAMES) & set(names)) or not any(
                n.startswith("data/") for n in names):
            print("%s holds no game" % args.installer)
            return WRONG_FILE
        root = os.path.realpath(args.game) + os.sep
        for info in z.infolist():
            target = os.path.realpath(os.path.join(args.game, info.filename))
            if not target.startswith(root):
                print("skipped %s: outside the game folder" % info.filename)
                continue
            if info.is_dir():
                os.makedirs(target, exist_ok=True)
                continue
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(info) as src, open(target, "wb") as dst:
                shutil.copyfileobj(src, dst)
        print("unpacked %d entries from %s to %s" % (len(names), args.installer, args.game))
    return 0


def lift(args):
    exe = executable(args.game)
    if exe is None:
        print("no game executable in %s" % args.game)
        return 1
    with open(exe, "rb") as f:
        code = f.read()
    data = sum(len(files) for _, _, files in os.walk(os.path.join(args.game, "data")))
    src = os.path.join(args.work, "src")
    os.makedirs(src, exist_ok=True)
    with open(os.path.join(src, "exe.c"), "w") as f:
        f.write("unsigned long gta2_exe_size(void) { return %dUL; }\n" % len(code))
        f.write("unsigned long gta2_exe_crc32(void) { return 0x%08xUL; }\n"
                % (zlib.crc32(code) & 0xffffffff))
    with open(os.path.join(src, "data.c"), "w") as f:
        f.write("unsigned long gta2_data_files(void) { return %dUL; }\n" % data)
    print("lifted %s (%d bytes) into %s" % (exe, len(code), src))
    return 0


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("command", choices=["check", "extract", "lift"])
    for option in ("--game", "--folder", "--installer", "--unshield", "--work",
                   "--toolkit", "--config"):
        parser.add_argument(option)
    args = parser.parse_args()
    return {"check": check, "extract": extract, "lift": lift}[args.command](args)


if __name__ == "__main__":
    sys.exit(main())
