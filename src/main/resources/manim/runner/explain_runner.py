"""Checks, previews and renders an explain scene (SceneComposer's output) in ManimGL.

    explain_runner.py check SCENE_PY
    explain_runner.py render SCENE_PY CLASS --out DIR --cache DIR --tmp DIR --quality l|m|hd [--still] [--until N]

It speaks to LocalManimRenderer in stdout lines that start with `@@manim ` and hold one JSON event;
every other line is log.
"""
import argparse
import ast
import importlib.util
import json
import os
import sys
import traceback

MARK = "@@manim "

# What a scene may import, beside the two header imports (ManimAgent's instructions say the same).
ALLOWED = {
    "math", "random", "itertools", "functools", "collections", "numpy", "dataclasses", "typing", "string",
    "textwrap", "enum", "operator", "statistics", "fractions", "decimal", "colorsys",
}
HEADER = {"manimlib", "explain_kit"}
CALLS = {"open", "eval", "exec", "getattr", "setattr", "globals", "input"}

# ManimGL's own quality presets.
QUALITY = {"l": "-l", "m": "-m", "hd": "--hd"}


def emit(event, **fields):
    print(MARK + json.dumps({"event": event, **fields}), flush=True)


def problem(node, kind, message):
    return {"line": getattr(node, "lineno", 0) or 0, "column": getattr(node, "col_offset", 0) or 0,
            "kind": kind, "message": message}


def check(source):
    """The guard: a syntax error, or each thing the scene may not do, with its line."""
    try:
        tree = ast.parse(source)
    except SyntaxError as error:
        return [{"line": error.lineno or 0, "column": error.offset or 0, "kind": "syntax",
                 "message": f"SyntaxError: {error.msg}"}]
    problems = []
    allowed = ", ".join(sorted(ALLOWED))
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                if alias.name.split(".")[0] not in ALLOWED:
                    problems.append(problem(node, "guard", f"import {alias.name} is not allowed: a scene may import only {allowed}"))
        elif isinstance(node, ast.ImportFrom):
            module = node.module or ""
            if node.level or module.split(".")[0] not in ALLOWED | HEADER:
                problems.append(problem(node, "guard", f"from {module} import is not allowed: a scene may import only {allowed}"))
        elif isinstance(node, ast.Name) and node.id.startswith("_"):
            problems.append(problem(node, "guard", f"the name {node.id} starts with _, which a scene may not use"))
        elif isinstance(node, ast.Attribute) and node.attr.startswith("_"):
            problems.append(problem(node, "guard", f"the attribute {node.attr} starts with _, which a scene may not use"))
        elif isinstance(node, ast.Call) and isinstance(node.func, ast.Name) and node.func.id in CALLS:
            problems.append(problem(node, "guard", f"a scene may not call {node.func.id}"))
    return sorted(problems, key=lambda p: (p["line"], p["column"]))


def headless():
    """ManimGL draws with OpenGL: with no display on Linux, its context comes from Mesa's EGL."""
    if sys.platform.startswith("linux") and not os.environ.get("DISPLAY"):
        os.environ["PYGLET_HEADLESS"] = "1"
        import moderngl
        standalone = moderngl.create_standalone_context
        moderngl.create_standalone_context = lambda *args, **kwargs: standalone(*args, **{"backend": "egl", **kwargs})


def render(options, source):
    problems = check(source)
    if problems:
        emit("refused", problems=problems)
        return 1
    scene_py = os.path.abspath(options.scene)
    # ManimGL reads its configuration from the command line when it is imported.
    sys.argv = ["manimgl", scene_py, options.name, "-w", QUALITY[options.quality],
                "--video_dir", options.out, "--file_name", options.name] + (["-s"] if options.still else [])
    try:
        headless()
        from manimlib.config import manim_config
        manim_config.directories.cache = options.cache
        manim_config.directories.temporary_storage = options.tmp
        spec = importlib.util.spec_from_file_location("explain_scene", scene_py)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        scene_class = getattr(module, options.name)
        scene_class.UNTIL = options.until
        scene = scene_class(**manim_config.scene)
        scene.run()
    except BaseException as error:
        frames = [{"file": frame.filename, "line": frame.lineno or 0, "function": frame.name,
                   "code": frame.line or "", "scene": os.path.abspath(frame.filename) == scene_py}
                  for frame in traceback.extract_tb(error.__traceback__)]
        traceback.print_exc()
        emit("error", type=type(error).__name__, message=str(error), frames=frames)
        return 1
    writer = scene.file_writer
    written = writer.get_image_file_path() if options.still else writer.get_movie_file_path()
    emit("written", file=os.path.abspath(written), kind="still" if options.still else "video")
    return 0


def main():
    # The kit sits beside this script; with -I the script's own folder is not on sys.path.
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    parser = argparse.ArgumentParser()
    parser.add_argument("command", choices=["check", "render"])
    parser.add_argument("scene")
    parser.add_argument("name", nargs="?", default="Explain")
    parser.add_argument("--out")
    parser.add_argument("--cache")
    parser.add_argument("--tmp")
    parser.add_argument("--quality", choices=sorted(QUALITY), default="l")
    parser.add_argument("--still", action="store_true")
    parser.add_argument("--until", type=int, default=0)
    options = parser.parse_args()
    with open(options.scene, encoding="utf-8") as file:
        source = file.read()
    if options.command == "check":
        emit("checked", problems=check(source))
        return 0
    return render(options, source)


if __name__ == "__main__":
    sys.exit(main())
